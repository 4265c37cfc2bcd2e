package com.garvitor.unity3d.mul.service

import app.process.bridge.UnityGameService

/**
 * Empty subclass relying wholly on BaseUnityGameService.
 */
class UnityGameService6 : UnityGameService()
