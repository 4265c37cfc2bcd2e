package com.garvitor.unity3d.mul.service

import app.process.bridge.UnityGameService

/**
 * Defines no members; everything comes from UnityGameService.
 */
class UnityGameService8 : UnityGameService()
