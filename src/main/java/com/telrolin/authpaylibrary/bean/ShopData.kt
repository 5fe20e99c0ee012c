package com.telrolin.authpaylibrary.bean

/**
 * data of snake/pay/shop_list.
 */
class ShopData {
    var list: List<ShopItem>? = null
}

class ShopItem {
    var product_id: String = ""
    var name: String = ""
    var price: String = ""
    var icon: String = ""
    var fp_bonus: FpBonus? = null
}

/**
 * The first-purchase bonus badge of an item.
 */
class FpBonus {
    var img: String = ""
}
