package com.garvitor.mul.service

import app.unity.process.BaseUnityGameService

/**
 * All behaviour inherited from BaseUnityGameService; nothing is overridden.
 */
class UnityGameService7 : BaseUnityGameService()
