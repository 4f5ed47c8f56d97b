package app.settings

import android.graphics.PointF
import android.util.Size
import app.viewmode.PageLayoutMode

/**
 * 문서별 뷰 상태(보기 모드, 크기, 페이지, 확대, 스크롤, 회전)를 담는다.
 * 전달받은 키, 크기, 스크롤 위치는 복사해서 보관한다.
 */
class DocumentViewState(
    documentKey: String,
    var viewMode: PageLayoutMode,
    viewSize: Size,
    pageKey: String,
    var pageIndex: Int,
    var zoom: Float,
    scrollPos: PointF,
    var rotation: Int,
) {
    /**
     * Stores a new string instance rather than the caller's reference.
     */
    val documentKey: String = String(documentKey.toCharArray())

    var viewSize: Size = Size(viewSize.width, viewSize.height)

    var pageKey: String = String(pageKey.toCharArray())

    /**
     * Copied so that later changes to the caller's PointF do not move this state.
     */
    var scrollPos: PointF = PointF(scrollPos.x, scrollPos.y)

    /** 설정 시 복사본을 저장한다. */
    var selectedKey: String? = null
        set(newSelectedKey) {
            field = if (newSelectedKey == null) null else String(newSelectedKey.toCharArray())
        }

}
