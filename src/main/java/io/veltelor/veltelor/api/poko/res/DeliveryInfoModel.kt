/*
 * Types a server response whose payload maps string keys to DeliveryInfo records.
 */
package io.veltelor.veltelor.api.poko.res

import io.veltelor.veltelor.pojo.DeliveryInfo

class DeliveryInfoModel : ServerResponse<HashMap<String, DeliveryInfo>>()
