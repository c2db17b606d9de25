package com.zenvivo.synthesize.library.session.connection;

import com.zenvivo.synthesize.library.session.SessionConnection;

/**
 * 通信相关回调
 *
 */
public interface ResultListener {

    /**
     * 结果回调
     * @param sessionConnection 连接
     * @param result 结果
     */
    void onResult(SessionConnection sessionConnection, int result);

}
