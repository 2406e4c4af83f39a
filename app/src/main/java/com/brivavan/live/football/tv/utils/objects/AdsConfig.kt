package com.brivavan.live.football.tv.utils.objects

/** Ad providers per location and ad state shared by the screens. */
object AdsConfig {
    var middleAdProvider = "none"
    var locationBeforeProvider = "none"
    var location2TopProvider = "none"
    var location2BottomProvider = "none"
    var locationAfter = "none"
    var videoFinish = false
    var positionClick = -1
}
