/*
 * Immutable record whose equality and copy() cover image, title, brief and content.
 */
package com.vellatra.weather.model

data class LifeData(val image: Int, val title: String, val brief: String, val content: String)
