package com.garvitor.unity3d.mul.service

import app.process.bridge.UnityGameService

/**
 * Empty subclass; behaviour is entirely UnityGameService's.
 */
class UnityGameService3 : UnityGameService()
