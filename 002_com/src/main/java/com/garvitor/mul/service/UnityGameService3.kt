package com.garvitor.mul.service

import app.unity.process.BaseUnityGameService

/**
 * Empty subclass; behaviour is entirely BaseUnityGameService's.
 */
class UnityGameService3 : BaseUnityGameService()
