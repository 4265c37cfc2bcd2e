package com.garvitor.mul.service

import app.unity.process.BaseUnityGameService

/**
 * No members; all behaviour comes from BaseUnityGameService.
 */
class UnityGameService1 : BaseUnityGameService()
