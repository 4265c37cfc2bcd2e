package com.garvitor.unity3d.mul.service

import app.process.bridge.UnityGameService

/**
 * No own members; UnityGameService supplies all behaviour.
 */
class UnityGameService4 : UnityGameService()
