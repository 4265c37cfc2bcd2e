package com.garvitor.unity3d.mul.service

import app.process.bridge.UnityGameService

/**
 * Adds nothing; every member is inherited from UnityGameService.
 */
class UnityGameService2 : UnityGameService()
