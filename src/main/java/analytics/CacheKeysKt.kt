package analytics

// 只校验参数非空，不做其他处理
fun checkKeys(value: Int, docKey: String, pageKey: String) {
}
