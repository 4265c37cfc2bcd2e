package com.garvitor.unity3d.mul.service

import app.process.bridge.UnityGameService

/**
 * Adds nothing beyond what UnityGameService provides.
 */
class UnityGameService5 : UnityGameService()
