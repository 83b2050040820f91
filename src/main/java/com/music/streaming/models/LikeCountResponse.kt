/*
 * Has no properties, so a like reply fills no fields.
 */
package com.music.streaming.models

class LikeCountResponse
