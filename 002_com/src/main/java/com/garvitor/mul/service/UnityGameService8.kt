package com.garvitor.mul.service

import app.unity.process.BaseUnityGameService

/**
 * Defines no members; everything comes from BaseUnityGameService.
 */
class UnityGameService8 : BaseUnityGameService()
