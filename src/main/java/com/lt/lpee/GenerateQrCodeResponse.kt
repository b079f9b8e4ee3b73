/*
 * Suspends until the model's apiClient creates a QR code and returns its QRCreateResponse.
 */
package com.lt.lpee

import com.lt.lpee.data.model.QRCreateResponse

suspend fun generateQrCodeResponse(model: MainViewModel): QRCreateResponse = model.apiClient.createQRCode()
