/*
 * Static entry points that drive one synthesis run at a time over the socket session kept by
 * CommunicationService. speak first cancels any earlier run, checks the texts and the network,
 * then installs connect, token and data listeners on the running service and starts it with the
 * connect extra. That opens session 0. When the connection succeeds, a token request is sent. When
 * the token succeeds, the texts are sent. Audio packets that come back are handed to
 * AudioPacketManager. Results and errors reach the app through the SynthesizeEngine singleton, so
 * setListener has to be called before speak for those callbacks to be seen.
 */
package com.zenvivo.synthesize.library.api;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.zenvivo.synthesize.library.SynthesizeListener;
import com.zenvivo.synthesize.library.callback.DataListener;
import com.zenvivo.synthesize.library.callback.TokenListener;
import com.zenvivo.synthesize.library.core.SynthesizeEngine;
import com.zenvivo.synthesize.library.model.SynthesisResult;
import com.zenvivo.synthesize.library.params.SynthesizeParams;
import com.zenvivo.synthesize.library.player.SynthesizePlayer;
import com.zenvivo.synthesize.library.request.RequestBuilder;
import com.zenvivo.synthesize.library.session.CommunicationService;
import com.zenvivo.synthesize.library.session.listener.ConnectListener;
import com.zenvivo.synthesize.library.speech.AudioPacketManager;
import com.zenvivo.synthesize.library.speech.Logger;
import com.zenvivo.synthesize.library.speech.TextSplitter;

public class SynthesizeApi {

    /**
     * Shared singleton holding run state (finished, ready, silence length, listener) that every
     * method here reads or resets.
     */
    private static SynthesizeEngine engine = SynthesizeEngine.getInstance();

    public static void requestToken(int sessionId, String userId) {
        // Header type 30 plus a body built from userId. Like every send here, it is silently
        // dropped when the service has not been created.
        sendPacket(RequestBuilder.buildHeadRequest(30), RequestBuilder.buildTokenRequest(userId),
                sessionId);
    }

    public static void speak(Context context, final String userId,
                                  final SynthesizeParams params, final String... strArray) {
        // Runs before any check, so even a call with bad texts or a null context still cancels and
        // closes a run that is already in progress.
        cancelRun();

        if (context == null) {
            throw new IllegalArgumentException("Context 参数不可以为空");
        }

        // On bad input hasInvalidTexts has already reported the error to the listener, so speak
        // just returns.
        if (!hasInvalidTexts(strArray)) {
            if (TextSplitter.isNetworkConnected(context)) {
                ConnectListener connectListener = new ConnectListener() {
                    @Override
                    public void onConnectSuccess() {
                        Logger.v("session 连接成功，获取令牌");
                        // Uses session 0, the only index SessionManager creates a connection for.
                        requestToken(0, userId);
                    }

                    @Override
                    public void onConnectFail() {
                        SynthesisResult result = new SynthesisResult();
                        result.setCode(-2199);
                        result.setMessage(TextSplitter.getTypeName(0) + "--连接服务器失败");
                        // A connect failure is reported as code -2199 through
                        // AudioPacketManager.abort, not through engine.notifyError.
                        AudioPacketManager.getInstance().abort(result);
                    }
                };

                TokenListener tokenFetchListener = new TokenListener() {

                    @Override
                    public void onTokenSuccess(int sessionId) {
                        Logger.d("onTokenSuccess -> " + sessionId);
                        // Texts are sent only once the token has been confirmed. The engine is
                        // then told the concatenated text, e.g. {"ab","cd"} gives "abcd".
                        TextSplitter.sendTexts(params, 0, strArray);
                        engine.notifyTextSent(TextUtils.join("", strArray));
                    }

                    @Override
                    public void onTokenFailed(int sessionId) {
                        // Only the value -2101 reaches the listener; any other value passed to
                        // onTokenFailed is ignored here.
                        if (sessionId == -2101) {
                            engine.notifyError(sessionId, "权限校验未通过");
                        }
                    }
                };

                final AudioPacketManager packetManager = AudioPacketManager.getInstance();

                DataListener dataListener = new DataListener() {
                    @Override
                    public void onAudioData(byte[] data, int order) {
                        // Each audio chunk is forwarded together with the order number it arrived
                        // with.
                        packetManager.receivePacket(data, order);
                    }

                    @Override
                    public void onError(int code, String message) {
                        SynthesisResult result = new SynthesisResult();
                        result.setCode(code);
                        result.setMessage(message);
                        packetManager.abort(result);
                    }
                };

                // Cleared before the service is started so packets of the new run do not meet
                // state left by the previous one.
                packetManager.reset();
                CommunicationService service = CommunicationService.getInstance();
                // getInstance is non-null only after the service's onCreate has run. On the very
                // first call the service is just started and -2199 is reported, so the caller must
                // call speak again once it is up.
                if (service != null) {
                    service.setConnectListener(connectListener);
                    service.setTokenListener(tokenFetchListener);
                    service.setDataListener(dataListener);
                    Intent intent = new Intent(context, CommunicationService.class);
                    // Without this extra, onStartCommand opens no session (compare the else
                    // branch).
                    intent.putExtra("connect_synthesize_key", "connect_synthesize_flag");
                    context.startService(intent);
                    // Reported as soon as the service is started, before the connection or token
                    // has succeeded.
                    engine.notifyStart();
                } else {
                    context.startService(new Intent(context, CommunicationService.class));
                    engine.notifyError(-2199, "合成服务尚未启动");
                }
            } else {
                engine.notifyError(-2001, "网络状态不可用");
            }
        }
    }

    /**
     * @return true when a text is empty or too long; the listener is told why
     */
    private static boolean hasInvalidTexts(String[] strArray) {
        boolean hasWarning = false;
        // No texts at all gives -2302. A single text may be up to 65535 characters after trimming,
        // but with several texts each one is limited to 300.
        if (strArray.length < 1) {
            engine.notifyError(-2302, "合成文本为空");
            hasWarning = true;
        } else if (strArray.length == 1) {
            if (TextUtils.isEmpty(strArray[0].trim())) {
                engine.notifyError(-2302, "合成文本为空");//合成文本不能为空
                hasWarning = true;
            } else if (strArray[0].trim().length() > 65535) {
                engine.notifyError(-2303, "合成文本过长");//合成文本超出限制
                hasWarning = true;
            }
        } else if (strArray.length > 1) {
            // Problems in several texts are collected into one -2306 error. For example, if index
            // 1 is blank and index 2 has 301 characters, the message holds two lines.
            StringBuilder errorBuilder = new StringBuilder();
            for (int i = 0; i < strArray.length; i++) {
                if (TextUtils.isEmpty(strArray[i].trim())) {
                    errorBuilder.append("序号为 ").append(i).append(" 的文本内容为空！").append("\n");
                }
                if (strArray[i].trim().length() > 300) {
                    errorBuilder.append("序号为 ").append(i).append(" 的文本内容超出限制！").append("\n");
                }
                // Logs the untrimmed length, while the checks above use the trimmed one.
                Logger.d("strArray[" + i + "] -> " + strArray[i].length());
            }
            if (!TextUtils.isEmpty(errorBuilder)) {
                engine.notifyError(-2306, errorBuilder.toString());//当前合成文本不满足要求
                hasWarning = true;
            }
        }
        return hasWarning;
    }

    public static void pause() {
        SynthesizeEngine.getInstance().pause();
    }

    public static void resume() {
        SynthesizeEngine.getInstance().resume();
    }

    /**
     * Stops synthesis and playback at once; onSpeechStop is reported when a run was under way.
     */
    public static void stop() {
        // Read before cancelRun resets the engine, so notifyStop fires only when a run was active
        // at the moment stop was called.
        boolean speaking = isSpeaking();
        cancelRun();
        if (speaking) {
            engine.notifyStop();
        }
    }

    /**
     * @return true from speak until all text has been played, stopped or failed
     */
    public static boolean isSpeaking() {
        return !engine.isFinished();
    }

    public static void setAutoPlay(boolean autoPlay) {
        SynthesizePlayer.getInstance().setEnabled(autoPlay);
    }

    public static void cancelRun() {
        // While a run is unfinished, a header of type 32 with an 8-byte zeroed body is queued on
        // session 0. SessionConnection.close briefly waits for the send queue to drain, which lets
        // this packet go out before the socket is closed.
        if (!engine.isFinished()) {
            sendPacket(RequestBuilder.buildHeadRequest(32),
                    new byte[8], 0);
            Logger.w("-------执行空包发送");
        }


        // Engine state is reset before session 0 is closed and AudioPacketManager's files are
        // cleared.
        engine.reset();
        closeSession(0);

        AudioPacketManager.getInstance().clearFiles();
    }

    public static void setSilenceLength(int silenceLength) {
        engine.setSilenceLength(silenceLength);
    }

    public static boolean checkReady() {
        return engine.isReady();
    }

    public static void setListener(SynthesizeListener listener) {
        engine.setListener(listener);
    }

    public static void setLogEnabled(boolean isEnable) {
        engine.setLogEnabled(isEnable);
    }

    /**
     * Replaces session 0's connect listener, including one installed by speak, and restarts
     * session 0. Any connection already open for it, such as a speak run, is closed. Once
     * connected, a header of type 33 is sent with the voice model body. Nothing happens if the
     * service is not yet created, beyond starting it.
     */
    public static void loadVoiceModel(Context context, final String userId, final String engineName) {
        CommunicationService service = CommunicationService.getInstance();
        if (service != null) {
            service.setConnectListener(new ConnectListener() {
                @Override
                public void onConnectSuccess() {
                    Logger.d("onConnectSuccess");
                    sendPacket(RequestBuilder.buildHeadRequest(33),
                            RequestBuilder.buildVoiceModelBody(userId, engineName), 0);
                }

                @Override
                public void onConnectFail() {
                    Logger.d("onConnectFail");
                    // On failure SessionManager has already stopped the connection; this also
                    // clears any session 0 that exists by then.
                    closeSession(0);
                }
            });
            Intent intent = new Intent(context, CommunicationService.class);
            intent.putExtra("connect_synthesize_key", "connect_synthesize_flag");
            context.startService(intent);
        } else {
            context.startService(new Intent(context, CommunicationService.class));
        }
    }

    /**
     * Same sequence as loadVoiceModel, but the request uses header type 34.
     */
    public static void unloadVoiceModel(Context context, final String userId, final String engineName) {
        CommunicationService service = CommunicationService.getInstance();
        if (service != null) {
            service.setConnectListener(new ConnectListener() {

                @Override
                public void onConnectSuccess() {
                    Logger.d("onConnectSuccess");
                    sendPacket(RequestBuilder.buildHeadRequest(34),
                            RequestBuilder.buildVoiceModelBody(userId, engineName), 0);
                }

                @Override
                public void onConnectFail() {
                    Logger.d("onConnectFail");
                    closeSession(0);
                }
            });
            Intent intent = new Intent(context, CommunicationService.class);
            intent.putExtra("connect_synthesize_key", "connect_synthesize_flag");
            context.startService(intent);
        } else {
            context.startService(new Intent(context, CommunicationService.class));
        }
    }

    /**
     * Does nothing when the service has not been created.
     */
    public static void closeSession(int whichSession) {
        CommunicationService service = CommunicationService.getInstance();
        if (service != null) {
            service.closeSession(whichSession);
        }
    }

    /**
     * body must not be null, since its length is logged before sending.
     */
    public static void sendPacket(byte[] header, byte[] body, int whichSession) {
        CommunicationService service = CommunicationService.getInstance();
        if (service != null) {
            Logger.d("buffer size -》 " + body.length);
            service.sendData(header, body, whichSession);
        }
    }

}
