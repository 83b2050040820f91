/*
 * Empty marker class that carries no data, only its type.
 */
package com.music.streaming.event

class EventClearPosition
