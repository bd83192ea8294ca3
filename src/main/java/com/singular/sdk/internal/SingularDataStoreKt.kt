@file:JvmName("SingularDataStoreKt")

package com.singular.sdk.internal

import com.singular.sdk.Singular

/**
 * Shared by the data store file, tagged with the Singular class name.
 */
internal val logger = SingularLog.getLogger(Singular::class.java.simpleName)
