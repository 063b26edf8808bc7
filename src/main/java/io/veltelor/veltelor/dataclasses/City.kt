/*
 * Immutable, serializable city record with an optional alias and a highlight flag.
 */
package io.veltelor.veltelor.dataclasses

import java.io.Serializable

data class City(val id:Long, val name:String, val alias:String?, val highlighted:Boolean) : Serializable
