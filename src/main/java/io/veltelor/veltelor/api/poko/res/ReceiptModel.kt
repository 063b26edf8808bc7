/*
 * Types a server response whose payload is a single Receipt.
 */
package io.veltelor.veltelor.api.poko.res

import io.veltelor.veltelor.pojo.Receipt

class ReceiptModel : ServerResponse<Receipt>()
