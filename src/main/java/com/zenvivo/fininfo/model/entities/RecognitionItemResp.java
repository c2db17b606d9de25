package com.zenvivo.fininfo.model.entities;

import java.io.Serializable;

/**
 * 识别结果的一项（RecognitionResp.data 的元素）
 */
public class RecognitionItemResp implements Serializable {
}
