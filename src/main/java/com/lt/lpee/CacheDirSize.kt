/*
 * Suspending helper that returns the model's calculateDirSize result for the given directory.
 */
package com.lt.lpee

import java.io.File

suspend fun cacheDirSize(model: MainViewModel, cacheDir: File): Long = model.calculateDirSize(cacheDir)
