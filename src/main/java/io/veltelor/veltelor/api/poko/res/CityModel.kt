/*
 * Types a server response whose payload is a list of City values; @JvmSuppressWildcards keeps the
 * Java-visible element type as plain City.
 */
package io.veltelor.veltelor.api.poko.res

import io.veltelor.veltelor.dataclasses.City

class CityModel: ServerResponse<List<@JvmSuppressWildcards City>>()
