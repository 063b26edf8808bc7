/*
 * Types a server response whose payload maps string keys to Boolean flags.
 */
package io.veltelor.veltelor.api.poko.res

class BooleanHashMapModel: ServerResponse<HashMap<String, Boolean>>()
