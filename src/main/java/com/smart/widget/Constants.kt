/*
 * Folder type passed to getExternalFilesDir to locate widget files.
 */
package com.smart.widget

import android.os.Environment

val DIRECTORY_WIDGET = Environment.DIRECTORY_DCIM
