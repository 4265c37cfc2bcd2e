package com.garvitor.unity3d.mul.service

import app.process.bridge.UnityGameService

/**
 * No members; all behaviour comes from UnityGameService.
 */
class UnityGameService1 : UnityGameService()
