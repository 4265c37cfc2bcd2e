package com.garvitor.mul.service

import app.unity.process.BaseUnityGameService

/**
 * Adds nothing beyond what BaseUnityGameService provides.
 */
class UnityGameService5 : BaseUnityGameService()
