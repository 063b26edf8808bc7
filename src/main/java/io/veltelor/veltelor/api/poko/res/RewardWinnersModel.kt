/*
 * Types a server response whose payload is a Reward.Winners value.
 */
package io.veltelor.veltelor.api.poko.res

import io.veltelor.veltelor.pojo.Reward

class RewardWinnersModel: ServerResponse<Reward.Winners>()
