/*
 * Stand-in for the Crashlytics crash-report kit, which no registry serves: it reports nothing.
 */
package com.crashlytics.android

class Crashlytics
