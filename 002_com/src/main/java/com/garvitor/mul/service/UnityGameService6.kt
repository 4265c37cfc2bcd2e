package com.garvitor.mul.service

import app.unity.process.BaseUnityGameService

/**
 * Empty subclass relying wholly on BaseUnityGameService.
 */
class UnityGameService6 : BaseUnityGameService()
