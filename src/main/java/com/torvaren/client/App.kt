package com.torvaren.client

import android.app.Application
import dagger.hilt.android.HiltAndroidApp

/** Application entry point. */
@HiltAndroidApp(Application::class)
class App : Hilt_App()
