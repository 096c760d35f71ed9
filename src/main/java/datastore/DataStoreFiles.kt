package datastore

import android.content.Context
import java.io.File

/**
 * Returns the file for [fileName] in the `datastore` directory of the app's files directory.
 */
fun Context.datastoreFile(fileName: String): File =
    File(applicationContext.filesDir, "datastore/$fileName")
