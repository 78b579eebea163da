/*
 * Holds the fixed request addresses the app's HTTP code uses, all as string constants with no
 * methods or mutable state. Each constant is a ready-to-use address, a String.format template with
 * %s slots, or a prefix ending in "/" or "=" that expects an id appended. Some constants are built
 * from BaseHttpRequest bases or the private bases below. Others repeat the full host and port as
 * literal text. Callers fill in or append values before sending.
 */
package com.quavitia.util.http;

/**
 * Only static constants are reachable here, so call sites read fields such as
 * HttpRequest.LOGIN_URL directly and never need an instance.
 */
public class HttpRequest {

    /**
     * Constants that concatenate one of these private bases follow a change to it. Literal
     * constants further down spell out the same host and port and would have to be edited one by
     * one.
     */
    private static final String CAO_SHI_URL = "http://www.app-backend.example:30153";
    private static final String CHONGQUAN_URL = "http://www.app-backend.example:30154";
    private static final String CHUANTU_URL = "http://www.app-backend.example:30152";
    private static final String FENXIANG_URL = "http://www.app-backend.example:30151";
    private static final String OYDSIP = "http://192.168.3.76:30154";

    /**
     * 老PET域名
     */
    public static final String POST_LIST_URL = BaseHttpRequest.BASE_URL + "/post_queryPostList.action?post.userId=%s&page=%s&pagesize=%s";
    /**
     * No placeholder and no trailing separator, so this address is used as it stands and any
     * values reach the server in some other part of the request.
     */
    public static final String DO_COMMENT_URL = BaseHttpRequest.BASE_URL + "/post_doComment.action";
    public static final String POST_URL = BaseHttpRequest.BASE_URL + "/post_publishPost.action";
    public static final String ATTACH_PIC_TO_ABLUM = BaseHttpRequest.BASE_URL + "/user_addPicToAlbum.action";
    public static final String GRANARY_DETAILS_URL = BaseHttpRequest.BASE_URL + "/wallet_v1/detail";
    /**
     * Ends in "para.userId=", so the id is appended by concatenation: QUERY_USER + 42 gives
     * "...user_queryUser.action?para.userId=42". Appending an empty string sends the parameter
     * with an empty value.
     */
    public static final String QUERY_USER = BaseHttpRequest.BASE_URL + "/user_queryUser.action?para.userId=";
    /**
     * Same query template as POST_LIST_URL, with three %s slots filled in the order userId, page,
     * pagesize, but on a fixed host instead of BaseHttpRequest.BASE_URL.
     */
    public static final String ALL_POST_LIST_URL = "http://www.community-site.example/qtlover/post_queryPostList.action?post.userId=%s&page=%s&pagesize=%s";
    /**
     * DELETE_PET_LIST and BLOCK_PET_LIST are the same string, so the address alone does not tell
     * the two requests apart.
     */
    public static final String DELETE_PET_LIST = BaseHttpRequest.BASE_URL + "/post_changePostState.action";
    public static final String BLOCK_PET_LIST = BaseHttpRequest.BASE_URL + "/post_changePostState.action";
    public static final String REPORT_PET_LIST = BaseHttpRequest.BASE_URL + "/post_jubaoPost.action";
    /**
     * Same "/wallet_v1/detail" path as GRANARY_DETAILS_URL but on BASE_NET_BUISNESS_URL. The
     * trailing slash means an id is concatenated, while WALLET_DETAIL takes it through a %s slot
     * instead.
     */
    public static final String WALLET_URL = BaseHttpRequest.BASE_NET_BUISNESS_URL + "/wallet_v1/detail/";
    public static final String ADD_UPDATE_PET_URL = BaseHttpRequest.BASE_URL + "/pet_addOrUpatePet.action";
    /**
     * Trailing "userId=" takes the user id by concatenation, the same way QUERY_USER does.
     */
    public static final String LEVEL_EXP_LIST_URL = BaseHttpRequest.BASE_URL + "/user_queryUserExpDetail.action?userId=";
    public static final String SIGN_URL = BaseHttpRequest.BASE_URL + "/qtlover/report_userReport.action";
    /**
     * Four %s slots in order userId, state, page, pagesize, and para.tid is always sent empty.
     * String.format(GET_COLLECTION_LIST, 7, 1, 2, 10) yields
     * "...para.userId=7&para.state=1&para.page=2&para.pagesize=10". GET_LIKE_LIST below is the
     * identical string.
     */
    public static final String GET_COLLECTION_LIST = CAO_SHI_URL + "/post_getLikePosts.action?para.tid=&para.userId=%s&para.state=%s&para.page=%s&para.pagesize=%s";
    public static final String MESSAGE_LIST_URL = BaseHttpRequest.BASE_URL + "/user_pushLog.action";
    public static final String PET_ALBUM = CAO_SHI_URL + "/user_getAlbum.action";
    public static final String GET_LIKE_LIST = CAO_SHI_URL + "/post_getLikePosts.action?para.tid=&para.userId=%s&para.state=%s&para.page=%s&para.pagesize=%s";
    /**
     * Three slots in order userId, postid, state. Passing fewer than three arguments to
     * String.format throws MissingFormatArgumentException.
     */
    public static final String PET_CLUB_LIKE = CAO_SHI_URL + "/post_addLikes.action?like.userId=%s&like.postid=%s&like.state=%s";
    public static final String VERSION_COMPARE = CHONGQUAN_URL + "/compareVersion.action";


    /**
     * 新版域名
     */
    public static final String RECHARGE = "http://www.app-backend.example:30153/czOrder/submit";
    public static final String RECHARGE_LIST = "http://www.app-backend.example:30153/czOrder/listPage";
    public static final String UPLOAD_PIC_URL = CHUANTU_URL + "/goodsmng/upload_img";
    public static final String ADD_SHOPCAR_URL = "http://www.app-backend.example:30153/shoppingcart_v2/addtocart";
    public static final String ADD_ADDRESS_URL = "http://www.app-backend.example:30153/deliver-address/add";
    public static final String EDIT_ADDRESS_URL = "http://www.app-backend.example:30153/deliver-address/edit";
    /**
     * String.format inserts the search word as is without URL-encoding it. A word containing
     * spaces or "&" changes the query unless the caller encodes it first.
     */
    public static final String GOODS_LIST_BY_WORD = "http://www.app-backend.example:30153/goods_v2/searchByName/?goodsName=%s";
    public static final String SHOPCAR_NUM_URL = "http://www.app-backend.example:30153/shoppingcart_v2/countCartNumber";
    /**
     * Trailing slash: the user's id is concatenated to fetch that cart.
     */
    public static final String SHOP_CAR_URL = "http://www.app-backend.example:30153/shoppingcart_v2/usercart/";
    public static final String DELETE_SHOPCAR_URL = "http://www.app-backend.example:30153/shoppingcart_v2/deleteItem";
    /**
     * GOODS_DETAILS_URL and GOODS_IMGS_URL both end in "/", so a goods id appended directly forms
     * the last path segment.
     */
    public static final String GOODS_DETAILS_URL = "http://www.app-backend.example:30153/goods_v2/goodsinfo/";
    public static final String GOODS_IMGS_URL = "http://www.app-backend.example:30153/goods_v2/goodsimage/";
    public static final String CREATE_ORDER_URL = "http://www.app-backend.example:30153/order/confirm";
    public static final String CONFRIM_ORDER_URL = "http://www.app-backend.example:30153/order/confirm-order";
    public static final String SUBMIT_ORDER_URL = "http://www.app-backend.example:30153/order/submit";
    /**
     * The order id is appended after the trailing slash.
     */
    public static final String ORDER_DETAILS_URL = "http://www.app-backend.example:30153/order/order-detail/";
    /**
     * "cancle-order" is the literal path segment sent. Changing its spelling changes the request
     * path, as with "categroygoods", "evelation" and "upatePet" elsewhere in this class.
     */
    public static final String CANCEL_ORDER_URL = "http://www.app-backend.example:30153/order/cancle-order";
    public static final String ORDER_LIST_URL = "http://www.app-backend.example:30153/order/order-list";
    public static final String DELETE_ADDRESS_URL = "http://www.app-backend.example:30153/deliver-address/delete";
    public static final String SET_DEFAULT_ADDRESS_URL = "http://www.app-backend.example:30153/deliver-address/setdefault";
    /**
     * Trailing slash: append the user id to address one user.
     */
    public static final String USER_DETAILS_URL = CHONGQUAN_URL + "/user/findUser/";
    public static final String LOGIN_URL = CHONGQUAN_URL + "/user/login";
    public static final String SEND_CODE_URL = CHONGQUAN_URL + "/user/verificationCode";
    public static final String REGISTER_URL = CHONGQUAN_URL + "/user/register";
    public static final String USER_GZ_LIST_URL = CHONGQUAN_URL + "/user/followlist";
    public static final String USER_PET_LIST_URL = CHONGQUAN_URL + "/pet/mypetlist";
    public static final String USER_FANS_LIST_URL = CHONGQUAN_URL + "/user/fanslist";
    public static final String SHIPPING_ADDRESS_LIST_URL = "http://www.app-backend.example:30153/deliver-address/list";
    public static final String UPDATE_USER_DETAILS_URL = CHONGQUAN_URL + "/user/modifyUser";
    public static final String RETRIEVR_PASSWORD = CHONGQUAN_URL + "/user/modifyVerification";
    public static final String MODIFY_PASSWORD = CHONGQUAN_URL + "/user/modifyPassWord";
    public static final String DELETE_PET_LIST_URL = CHONGQUAN_URL + "/post/deletepost";
    /**
     * The %s fills a path segment, not a query value. String.format(USER_GRADE, 5) ends in
     * "/auction_v1/usergrade/5".
     */
    public static final String USER_GRADE = "http://www.app-backend.example:30153/auction_v1/usergrade/%s";
    public static final String WALLET_DETAIL = "http://www.app-backend.example:30153/wallet_v1/detail/%s";
    /**
     * Every Shipping_V1 constant through HANDTO shares this literal prefix and differs only in the
     * final segment.
     */
    public static final String TRANSPORT_URL = "http://www.app-backend.example:30153/Shipping_V1/add";
    public static final String TRANSPORT_FROM_URL = "http://www.app-backend.example:30153/Shipping_V1/mybill";
    public static final String DEAL_CLOSE = "http://www.app-backend.example:30153/Shipping_V1/dealclose";
    public static final String FINISH_TSURL = "http://www.app-backend.example:30153/Shipping_V1/finishbill";
    public static final String CANCEL_TSURL = "http://www.app-backend.example:30153/Shipping_V1/cancelbill";
    public static final String CHECK_TSURL = "http://www.app-backend.example:30153/Shipping_V1/checkbill";
    public static final String DELETE_TSURL = "http://www.app-backend.example:30153/Shipping_V1/delbill";
    public static final String SELLER_AIR_FORM = "http://www.app-backend.example:30153/Shipping_V1/selleradd";
    public static final String BUYER_AIR_FORM = "http://www.app-backend.example:30153/Shipping_V1/buyeradd";
    public static final String PAY_SHIP_FEE = "http://www.app-backend.example:30153/Shipping_V1/payshipfee";
    public static final String HANDTO = "http://www.app-backend.example:30153/Shipping_V1/handto";
    public static final String ALIPAY_URL = "http://www.app-backend.example:30153/pay/appAliPay";
    /**
     * GOODS_SHERE_URL and PET_CLUB_SHERE_URL each take one id in the last path segment, under
     * "goods" and "share" respectively.
     */
    public static final String GOODS_SHERE_URL = "http://www.app-backend.example:30151/goods/%s";
    public static final String PET_CLUB_SHERE_URL = "http://www.app-backend.example:30151/share/%s";
    public static final String PET_FUND = CHONGQUAN_URL + "/post/petfund";
    public static final String CANCEL_ADD_GZ_URL = CHONGQUAN_URL + "/user/follow";
    /**
     * The category id 0 is fixed in the string. Other categories use GOODS_LIST_BY_CATEGORY_ID_URL
     * with an id appended.
     */
    public static final String GOODS_CATEGORY_URL = "http://www.app-backend.example:30153/goods_v2/category/0";
    public static final String GOODS_LIST_BY_CATEGORY_ID_URL = "http://www.app-backend.example:30153/goods_v2/categroygoods/";
    /**
     * Species list is pinned to the fixed segment "1", while PET_CTG_DIVISION takes its id through
     * %s.
     */
    public static final String PET_CTG_SPECIES = "http://www.app-backend.example:30154/pet/species/1";
    public static final String PET_CTG_DIVISION = "http://www.app-backend.example:30154/pet/division/%s";
    /**
     * Trailing slash: the pet id is appended.
     */
    public static final String HOUSE_PETFILE_URL = CHONGQUAN_URL + "/pet/petinfo/";
    public static final String ALL_GIFT = CHONGQUAN_URL + "/gift/allgift";
    public static final String SEND_GIFT = CHONGQUAN_URL + "/gift/sendgift";
    /**
     * Ends in "/", so the check-in request expects a value concatenated after it.
     */
    public static final String NEW_DO_SIGN = CHONGQUAN_URL + "/user/usercheckin/";
    public static final String NEW_PERSON_LEVEL = CHONGQUAN_URL + "/user/grade";
    public static final String ALL_AREA_LIST_URL = CAO_SHI_URL + "/area/allArea";
    public static final String GOODS_EVELATION_LIST_URL = "http://www.app-backend.example:30153/goods-evelation/list-page";
    //game and shop
    public static final String CHECK_LOCATION = "http://www.app-backend.example:30153/auction_v1/checklocation";
    public static final String CHECK_DEPOSIT = "http://www.app-backend.example:30153/auction_v1/checkdeposit";
    public static final String AUTHENTICATION = "http://www.app-backend.example:30153/userverify_v2/applycertificate";
    /**
     * One %s for the id whose verification state is requested.
     */
    public static final String AUTHENTICATION_STATE = "http://www.app-backend.example:30153/userverify_v2/detail/%s";
    public static final String MARKET_CATEGORY = "http://www.app-backend.example:30153/auction_v1/category";
    public static final String NEW_PET = "http://www.app-backend.example:30153/auction_v1/newpet";
    public static final String ADD_OR_CHANGE_PET = CHONGQUAN_URL + "/pet/newpet";
    //我的竞拍列表
    public static final String MY_PUBLISH_LIST = "http://www.app-backend.example:30153/auction_v1/myauctionlist/%s";
    /**
     * MY_PUBLISH_LIST and MY_BID_LIST each take a single value in the last path segment.
     */
    public static final String MY_BID_LIST = "http://www.app-backend.example:30153/auction_v1/mybidauctionlist/%s";
    // 竞拍列表
    public static final String AUCTION_LIST = "http://www.app-backend.example:30153/auction_v1/auctionlist/%s";
    /**
     * No slot, unlike its auction_v1 neighbours, so it is sent unchanged.
     */
    public static final String AUCTION_DELIVER = "http://www.app-backend.example:30153/auction_v1/deliver";
    // 竞拍详情
    public static final String AUCTION_DETAIL = "http://www.app-backend.example:30153/auction_v1/auctiondetail/%s";
    /**
     * The %s names the auction to drop in the last path segment.
     */
    public static final String DROP_AUCTION = "http://www.app-backend.example:30153/auction_v1/dropauction/%s";
    public static final String NEW_AUCTION = "http://www.app-backend.example:30153/auction_v1/newauction";
    //宠圈
    public static final String NEW_PET_POST_LIST = CHONGQUAN_URL + "/post/all";
    public static final String NEW_PET_FOLLOW_LIST = CHONGQUAN_URL + "/post/allfollow";
    public static final String NEW_PET_POST_COMMENT_LIST = CHONGQUAN_URL + "/post/getcomment";
    public static final String NEW_PET_DO_LIKE = CHONGQUAN_URL + "/post/like";
    public static final String NEW_PET_DO_COMMENT = CHONGQUAN_URL + "/post/sendcomment";
    public static final String NEW_PET_DOG_CAT = CHONGQUAN_URL + "/post/postbypet";
    public static final String NEW_PET_PET_LIST = CHONGQUAN_URL + "/pet/allpetlist";
    public static final String NEW_PET_DO_POST = CHONGQUAN_URL + "/post/newpost";
    public static final String NEW_PET_POST_DETAIL = CHONGQUAN_URL + "/post/details";
    public static final String PET_FILE_ALBUM = CHONGQUAN_URL + "/post/petphoto";
    public static final String PAY_DEPOSIT = "http://www.app-backend.example:30153/auction_v1/pay";
    public static final String UPGRADE = "http://www.app-backend.example:30153/auction_v1/upgrade";
    /**
     * AUCTION_BID at the end shares this prefix with the fixed segment "bid". Formatting this
     * template with "bid" therefore produces exactly AUCTION_BID.
     */
    public static final String AUCTION_PET_DATA = "http://www.app-backend.example:30153/auction_v1/auctionpetinfo/%s";
    public static final String NEW_PERSONCENTER_URL = CHONGQUAN_URL + "/user/userCenter";
    public static final String NEW_USER_INVITE_LIST = CHONGQUAN_URL + "/user/invitation";
    //爱心功能
    public static final String NEW_PERSON_LOVE = CHONGQUAN_URL + "/gift/love";
    public static final String NEW_LOVEMONEY = CHONGQUAN_URL + "/gift/lovecoin";
    public static final String NEW_LOVEEXCHANGE = CHONGQUAN_URL + "/gift/loveexchange";
    public static final String NEW_MYGIFT = CHONGQUAN_URL + "/gift/mygift";
    public static final String NEW_MASSAGE = CHONGQUAN_URL + "/user/msglist";
    public static final String GRADE_INFO = "http://www.app-backend.example:30153/auction_v1/gradeinfo";
    public static final String DONATE = CHONGQUAN_URL + "/gift/donated";
    public static final String UPDATESTATUS = CHONGQUAN_URL + "/user/updatestatus";
    public static final String DONATE_COUNT = CHONGQUAN_URL + "/gift/donatedcount";
    //竞拍保证金协议
    public static final String AGREEMENT = "http://www.app-backend.example:30153/auction_v1/agreement/%s";
    /**
     * AGREEMENT and CHECK_AGEREMENT each take one value through %s.
     */
    public static final String CHECK_AGEREMENT = "http://www.app-backend.example:30153/auction_v1/agreementcheck/%s";
    //check竞拍权限
    public static final String CHECK_AUTH = "http://www.app-backend.example:30153/auction_v1/checkauth/%s";
    //竞拍最低价格
    public static final String MIN_PRICE = "http://www.app-backend.example:30153/auction_v1/minimumprice/%s";
    /**
     * Points at CHONGQUAN_URL like VERSION_COMPARE, but under "/version/check" rather than
     * "/compareVersion.action".
     */
    public static final String NEW_VERSION_CHEACK = CHONGQUAN_URL + "/version/check";
    //填写客单
    public static final String AUCTION_ORDER_DATA = "http://www.app-backend.example:30153/auction_v1/finish";

    /**
     * One %s in the last segment selects the auction whose bids are listed.
     */
    public static final String AUCTION_BID_LIST = "http://www.app-backend.example:30153/auction_v1/bids/%s";

    /**
     * EVENT and EVENT_INFO end in "userID=" and take the id by concatenation. INVITE_URL below
     * uses a %s slot with the key spelled "userid", so the two styles and spellings are kept
     * exactly as written.
     */
    public static final String EVENT = "http://www.app-backend.example:30151/invitation/activity?userID=";
    public static final String EVENT_INFO = "http://www.app-backend.example:30151/invitation/activity_info?userID=";
    public static final String INVITE_URL = "http://www.app-backend.example:30151/invitation/share?userid=%s";
    /**
     * No slot, so the bid request goes to this single fixed address.
     */
    public static final String AUCTION_BID = "http://www.app-backend.example:30153/auction_v1/auctionpetinfo/bid";
    /**
     * Fixed address under invitation_v1, separate from the invitation pages used by EVENT and
     * INVITE_URL.
     */
    public static final String GET_INVITE_LIST = "http://www.app-backend.example:30153/invitation_v1/myinvitation";

}
