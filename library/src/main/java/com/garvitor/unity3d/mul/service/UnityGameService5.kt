package com.garvitor.unity3d.mul.service

import app.process.bridge.UnityGameService

/**
 * Adds nothing beyond what BaseUnityGameService provides.
 */
class UnityGameService5 : UnityGameService()
