package app.mypage

/** The My Page fragment under the name the D-Day helpers and the main screen use. */
typealias DDayPanel = mypage.MyPageFragment
