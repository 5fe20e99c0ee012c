package com.telrolin.authpaylibrary.bean

/**
 * A page action sent by the web page, handled by AuthPayCore.actionView.
 */
class PageActionEntity {
    var type: String? = null
    var param: PageActionParam? = null
}

/**
 * action is kept as text, so both 1 and "1" read as "1".
 */
class PageActionParam {
    var url: String = ""
    var pack_age: String = ""
    var action: String? = null
}
