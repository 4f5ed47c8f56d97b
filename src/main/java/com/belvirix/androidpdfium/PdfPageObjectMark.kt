/*
 * Wraps a native content-mark pointer obtained through PdfPageObject.getMark. Name, parameter-key
 * and parameter-value reads write into a caller-supplied MarkObjArgs and return the native success
 * flag. Callers then read the results from args.
 */
package com.belvirix.androidpdfium

import com.belvirix.androidpdfium.util.MarkObjArgs

class PdfPageObjectMark(pointer: Long) {

    private var pageObjectMarkPtr = 0L

    init {
        this.pageObjectMarkPtr = pointer
    }

    val paramsCount: Int
        get() = PdfLibrary.nativePageObjMarkCountParams(pageObjectMarkPtr)

    fun getName(args: MarkObjArgs): Boolean {
        return PdfLibrary.nativePageObjMarkGetName(pageObjectMarkPtr,args)
    }
    /**
     * Writes the key at index into args; paramsCount gives how many parameters the mark has.
     */
    fun getParamKey(index: Long , args: MarkObjArgs) : Boolean {
        return PdfLibrary.nativePageObjMarkGetParamKey(pageObjectMarkPtr,index,args)
    }

    /**
     * Maps the native type code of the parameter under key onto PdfObjectTypes.
     */
    fun getParamValueType(key: String ) : PdfObjectTypes{
        return PdfObjectTypes.getByValue(PdfLibrary.nativePageObjMarkGetParamValueType(pageObjectMarkPtr,key))
    }
    fun getParamIntValue(key: String,args: MarkObjArgs) :Boolean {
        return PdfLibrary.nativePageObjMarkGetParamIntValue(pageObjectMarkPtr,key,args)
    }

    fun getParamStringValue(key: String,args: MarkObjArgs) : Boolean {
        return PdfLibrary.nativePageObjMarkGetParamStringValue(pageObjectMarkPtr,key,args)
    }
    fun getParamBlobValue(key:String,args: MarkObjArgs) : Boolean {
        return PdfLibrary.nativePageObjMarkGetParamBlobValue(pageObjectMarkPtr,key,args)
    }

}
