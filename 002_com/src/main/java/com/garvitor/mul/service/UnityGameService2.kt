package com.garvitor.mul.service

import app.unity.process.BaseUnityGameService

/**
 * Adds nothing; every member is inherited from BaseUnityGameService.
 */
class UnityGameService2 : BaseUnityGameService()
