package com.garvitor.mul.service

import app.unity.process.BaseUnityGameService

/**
 * No own members; BaseUnityGameService supplies all behaviour.
 */
class UnityGameService4 : BaseUnityGameService()
