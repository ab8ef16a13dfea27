package com.taptap.sdk.kit.internal.enginebridge

/** Marks a service that the engine reaches through TapEngineBridge. */
interface IEngineBridgeService
