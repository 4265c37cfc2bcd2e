package com.garvitor.unity3d.mul.service

import app.process.bridge.UnityGameService

/**
 * All behaviour inherited from UnityGameService; nothing is overridden.
 */
class UnityGameService7 : UnityGameService()
