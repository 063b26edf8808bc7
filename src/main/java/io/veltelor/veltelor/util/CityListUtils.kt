package io.veltelor.veltelor.util

import io.veltelor.veltelor.dataclasses.City

object CityListUtils {
    // Returns -2 when no city with the given id is in the list
    fun indexOfCity(cities: List<Any>, cityId: Long): Int {
        var i = 0
        // i counts every item, not just City items, so the result is the position in the mixed list.
        for (item in cities) {
            val city = item as? City
            if (city != null && city.id == cityId) {
                return i
            }
            i++
        }
        return -2
    }

    // Counts the highlighted cities at the start of the list
    fun countHighlighted(cities: List<City>): Int {
        var count = 0
        for (city in cities) {
            // Counting stops at the first non-highlighted city, so highlighted ones after it are not
            // counted. An empty list gives 0.
            if (!city.highlighted) {
                return count
            }
            count++
        }
        return count
    }
}
