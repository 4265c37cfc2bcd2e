package com.garvitor.unity3d.mul.service

import app.process.bridge.UnityGameService

/**
 * Empty subclass relying wholly on UnityGameService.
 */
class UnityGameService6 : UnityGameService()
