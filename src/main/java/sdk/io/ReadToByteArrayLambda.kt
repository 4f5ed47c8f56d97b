package sdk.io

/**
 * 把 SdkSource 读到完、转成 ByteArray、自动关闭 source。
 * 能转成 ByteArraySource 就直接走 readAll()，否则先包装成 InputStreamSource 再 readAll()。
 */
class ReadToByteArrayLambda(private val source: SdkSource) {
  /**
   * use() closes the source after readAll(), even when readAll() throws.
   */
  fun invoke(): ByteArray = source
    .use { source ->
      val byteArraySource = source as? ByteArraySource ?: InputStreamSource(bn.a0_2.b(r5.c_2.a(source)))
      byteArraySource.readAll()
    }
}
