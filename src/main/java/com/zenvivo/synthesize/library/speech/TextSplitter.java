/*
 * Splits text into request-sized pieces and sends each one as a synthesis request through
 * SynthesizeApi, numbering the pieces from 1. countPackets walks the same sentence list with the
 * same branches as sendText, but only counts, and sendText stores that count in
 * AudioPacketManager.totalPackets before sending so the receiver knows when the stream ends.
 * Sentences come from splitSentences, which keeps each delimiter attached. Pieces are grouped up
 * to chunkSize, and anything longer than windowSize is cut with splitByWindowSize. sendTexts picks
 * the path: a single string goes to sendText or, for engine type 1, to sendSentences, and several
 * strings are sent one request each.
 */
package com.zenvivo.synthesize.library.speech;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.zenvivo.synthesize.library.SynthesizerConfig;
import com.zenvivo.synthesize.library.api.SynthesizeApi;
import com.zenvivo.synthesize.library.params.SynthesizeParams;
import com.zenvivo.synthesize.library.player.SynthesizePlayer;
import com.zenvivo.synthesize.library.request.RequestBuilder;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextSplitter {

    /**
     * 根据windowSize进行切分
     */
    public static String[] splitByWindowSize(String str) {
        // Always yields length / windowSize + 1 pieces; with windowSize 100, a length of 250 gives
        // 0–100, 100–200, 200–250, and a length of 200 gives three pieces whose last is empty.
        int numSubstrings = str.length() / SynthesizerConfig.getInstance().getWindowSize() + 1;
        String[] substrings = new String[numSubstrings];

        for (int i = 0; i < substrings.length; i++) {
            if (i != substrings.length - 1) {
                substrings[i] = str.substring(i * SynthesizerConfig.getInstance().getWindowSize(), (i + 1) * SynthesizerConfig.getInstance().getWindowSize());
            } else {
                substrings[i] = str.substring(i * SynthesizerConfig.getInstance().getWindowSize(), str.length());
            }
        }

        return substrings;
    }

    /**
     * 根据标点符号进行拆分
     */
    public static String[] splitSentences(String text) {
        // Null or empty text returns an empty array.
        String[] array = new String[0];
        if (!TextUtils.isEmpty(text)) {
            // The class matches one delimiter character at a time, so consecutive marks produce
            // empty pieces between them.
            String regEx = "[~\\-?—;!，。、：？！； ]";// 标点符号
            Pattern pattern = Pattern.compile(regEx);
            Matcher matcher = pattern.matcher(text);
            // Pieces come from split, and the loop below pairs the i-th piece with the i-th
            // delimiter found; "你好，世界。" becomes ["你好，", "世界。"], and "a，，b" becomes ["a，", "，",
            // "b"], whose lone "，" isPunctuation later recognises.
            array = pattern.split(text);
            if (array.length > 0) {
                for (int i = 0; i < array.length; i++) {
                    if (matcher.find()) {
                        array[i] = array[i] + matcher.group();
                    }
                }
            }
            Logger.debug("text -> " + Arrays.toString(array));
        }
        return array;
    }


    public static int countPackets(String text) {
        int textLen = text.length();
        int totalPackets = 0;
        // Text shorter than windowSize is one packet with no splitting, matching the direct send
        // in sendText.
        if (textLen < SynthesizerConfig.getInstance().getWindowSize()) {
            totalPackets++;
        } else {
            String[] sentences = splitSentences(text.replace("\n", "，"));
            int countLen = 0;
            for (int i = 0; i < sentences.length; i++) {
                // A lone punctuation piece is added to the pending length without closing a
                // packet, as sendText appends it to its buffer.
                if (isPunctuation(sentences[i])) {
                    countLen += sentences[i].length();
                    continue;
                }

                // A sentence longer than the window first closes any pending buffer, then adds one
                // packet per full window, and the remainder stays pending; with window 100, a
                // length of 230 adds 2 packets and leaves 30.
                if (sentences[i].length() > SynthesizerConfig.getInstance().getWindowSize()) {
                    if (countLen != 0) {
                        countLen = 0;
                        totalPackets++;
                    }
                    totalPackets += sentences[i].length() / SynthesizerConfig.getInstance().getWindowSize();
                    countLen += sentences[i].length() % SynthesizerConfig.getInstance().getWindowSize();
                } else {
                    if (sentences[i].length() < SynthesizerConfig.getInstance().getChunkSize()) {
                        // Short sentences accumulate while the total stays within chunkSize; with
                        // chunkSize 50, pieces of 30 and 30 do not fit together, so the first 30
                        // becomes a packet and the second starts a new buffer.
                        if (countLen < SynthesizerConfig.getInstance().getChunkSize() && (countLen + sentences[i].length()) <= SynthesizerConfig.getInstance().getChunkSize()) {
                            countLen += sentences[i].length();
                        } else {
                            totalPackets++;
                            countLen = sentences[i].length();
                        }
                    } else {
                        // A sentence between chunkSize and windowSize closes any pending buffer
                        // and becomes the new buffer; with an empty buffer it is counted as its
                        // own packet at once.
                        if (countLen != 0) {
                            totalPackets++;
                            countLen = sentences[i].length();
                        } else {
                            totalPackets++;
                        }
                    }
                }

                if (i == sentences.length - 1) {
                    // Whatever is still pending at the last sentence is one more packet, mirroring
                    // the final flush in sendText.
                    if (countLen != 0) {
                        countLen = 0;
                        totalPackets++;
                    }
                }
            }
        }

        return totalPackets;
    }

    /**
     * @param type
     * @return 获取引擎类型名
     */
    public static String getTypeName(int type) {
        // Only type 0 has a name; every other value gives an empty string.
        switch (type) {
            case 0:
                return "语音合成";
            default:
                return "";
        }
    }

    /*
     * 发送文本--文本过长情况的前置判断
     */
    public static void sendText(String str, SynthesizeParams params, int sessionId) {
        // Cleared before sending so AudioPacketManager can set it again once every packet has
        // arrived.
        SynthesizePlayer.getInstance().setFinished(false);
        byte[] headRequest = RequestBuilder.buildHeadRequest(31);
        String text = str.trim();
        int textLen = text.length();
        Logger.info("获得文本长度为：" + textLen + "");
        Logger.info("获得文本长度：" + text);
        // 总包数
        int totalPackets = countPackets(text);
        // With several packets, newlines become "，" so they act as split points, as they did
        // inside countPackets; a single packet keeps them as spaces.
        if (totalPackets > 1) {
            text = text.replace("\n", "，");
        } else {
            text = text.replace("\n", " ");
        }

        // Must be set before any request goes out, because receivePacket compares arrivals against
        // it.
        AudioPacketManager.totalPackets = totalPackets;

        Logger.info("要发送的数据包的数量：" + totalPackets);

        int byteLen = text.length();
        String[] sentences = splitSentences(text);
        Logger.info("拆分数组的长度：" + sentences.length);

        // Single-character replacements keep the length unchanged, so this test agrees with the
        // one in countPackets.
        if (byteLen < SynthesizerConfig.getInstance().getWindowSize()) {
            Logger.debug("1.最简单的情况->文本长度小于切分长度 直接发送");
            //文本量小于切分长度 直接发送
            byte[] synthesisRequest = RequestBuilder.buildSynthesisRequest(1, totalPackets, params, text);
            SynthesizeApi.sendPacket(headRequest, synthesisRequest, sessionId);
        } else {
            Logger.debug("2.复杂情况-> 文本长度大于切分长度");

            // Incremented before each send, so the first request carries order 1, which the
            // receiver treats as the start of a new utterance.
            int packageIndex = 0;
            StringBuffer subData = new StringBuffer();
            for (int i = 0; i < sentences.length; i++) {
                if (isPunctuation(sentences[i])) {
                    Logger.debug("判断当前字符串是否为纯标点符号 是的话也不舍弃了吧");
                    subData.append(sentences[i]);
                    continue;
                }

                if (sentences[i].length() > SynthesizerConfig.getInstance().getWindowSize()) {
                    Logger.debug("2.1 判断单个字符串长度是否大于100");
                    // Pending text is sent first so that the long sentence is cut on its own
                    // window boundaries.
                    if (subData.length() != 0) {
                        Logger.debug("buffer不为空 先发送当前buffer");
                        // buffer不为空 先发送当前buffer
                        packageIndex += 1;
                        Logger.info(subData.toString());
                        byte[] synthesisRequest = RequestBuilder.buildSynthesisRequest(packageIndex, totalPackets, params, subData.toString());
                        Logger.debug("文本 -》 " + subData);
                        SynthesizeApi.sendPacket(headRequest, synthesisRequest, sessionId);
                        subData.setLength(0);
                    }

                    subData.append(sentences[i]);

                    // 获取分割后的小段文本
                    String[] subSections = splitByWindowSize(subData.toString());
                    Logger.debug("单个字符串长度大于100 按照长度100为一段进行拆分");
                    // 除最后一段外依次发送 最后一段留在buffer中
                    for (int b = 0; b < subSections.length; b++) {
                        // Every window except the last is sent now; the last becomes the new
                        // buffer, and it is empty when the length is an exact multiple of the
                        // window.
                        if (b != subSections.length - 1) {
                            packageIndex += 1;
                            Logger.info(subSections[b]);
                            byte[] subDatas = RequestBuilder.buildSynthesisRequest(packageIndex, totalPackets, params, subSections[b]);
                            SynthesizeApi.sendPacket(headRequest, subDatas, sessionId);
                        } else {
                            subData.setLength(0);
                            subData.append(subSections[b]);
                        }
                    }
                } else {
                    Logger.debug("2.2 长度小于100的情况");
                    // Same grouping as countPackets: a buffer is sent only when adding the
                    // sentence would exceed chunkSize.
                    if (sentences[i].length() < SynthesizerConfig.getInstance().getChunkSize()) {
                        Logger.debug("2.2.1 判断是否大于长度50");
                        // 判断buffer长度是否小于chunkSize
                        // 且与当前段相加同样不超过chunkSize
                        if (subData.length() < SynthesizerConfig.getInstance().getChunkSize() && (subData.length() + sentences[i].length()) <= SynthesizerConfig.getInstance().getChunkSize()) {
                            subData.append(sentences[i]);
                        } else {
                            Logger.info(subData.toString());
                            packageIndex += 1;
                            byte[] subDatas = RequestBuilder.buildSynthesisRequest(packageIndex, totalPackets, params, subData.toString());
                            SynthesizeApi.sendPacket(headRequest, subDatas, sessionId);
                            subData.setLength(0);
                            subData.append(sentences[i]);
                        }
                    } else {
                        Logger.debug("2.2.2 50<字符串<100");
                        // A medium sentence never joins the buffer: a non-empty buffer is sent and
                        // replaced by the sentence, otherwise the sentence is sent alone.
                        if (subData.length() != 0) {
                            Logger.debug("buffer为空");
                            Logger.info(subData.toString());
                            packageIndex += 1;
                            byte[] subDatas = RequestBuilder.buildSynthesisRequest(packageIndex, totalPackets, params, subData.toString());
                            SynthesizeApi.sendPacket(headRequest, subDatas, sessionId);
                            subData.setLength(0);
                            subData.append(sentences[i]);
                        } else {
                            Logger.debug("buffer不为空");
                            packageIndex += 1;
                            subData.append(sentences[i]);
                            Logger.info(subData.toString());
                            byte[] subDatas = RequestBuilder.buildSynthesisRequest(packageIndex, totalPackets, params, subData.toString());
                            SynthesizeApi.sendPacket(headRequest, subDatas, sessionId);
                            subData.setLength(0);
                        }
                    }
                }

                // The final flush runs only when the last piece is not lone punctuation, because
                // that case skips it with continue.
                if (i == sentences.length - 1) {
                    // 如果这是最后一段 而且数据没有发完 就发送
                    if (subData.length() != 0) {
                        Logger.debug("最后一段字符串  如果buffer不为空 发送");
                        Logger.info(subData.toString());
                        packageIndex += 1;
                        byte[] subDatas = RequestBuilder.buildSynthesisRequest(packageIndex, totalPackets, params, subData.toString());
                        SynthesizeApi.sendPacket(headRequest, subDatas, sessionId);
                        subData.setLength(0);
                    }
                }
            }
        }

    }

    /**
     * 按". "拆分后逐句发送
     */
    private static void sendSentences(String str, SynthesizeParams params, int sessionId) {
        SynthesizePlayer.getInstance().setFinished(false);
        byte[] headRequest = RequestBuilder.buildHeadRequest(31);
        String sub = ". ";
        // 总包数
        String[] arr = str.split("\\" + sub);
        // The pattern escapes the dot, so it splits on a literal ". "; input made only of
        // separators splits to nothing, and the whole string is then sent as one packet.
        int num = arr.length;
        if (num == 0) {
            arr = new String[]{str};
            num = 1;
        }
        Logger.info("要发送的数据包的数量：" + num + "");
        AudioPacketManager.totalPackets = num;
        //发送合成请求
        for (int i = 0; i < num; i++) {
            String text = arr[i].trim();
            Logger.info("获得文本长度为：" + text.length() + "");
            byte[] packageDatas = RequestBuilder.buildSynthesisRequest(i + 1, num, params, text);
            SynthesizeApi.sendPacket(headRequest, packageDatas, sessionId);
        }
    }

    /*
     * 发送合成文本请求
     */
    public static void sendTexts(SynthesizeParams params, int sessionId, String... strings) {
        // One string is split according to the engine type; several strings are each sent whole as
        // one request.
        if (strings.length == 1) {
            if (SynthesizerConfig.getInstance().getEngineType() != 1) {
                sendText(strings[0], params, sessionId);
            } else {
                sendSentences(strings[0], params, sessionId);
            }
        } else {
            SynthesizePlayer.getInstance().setFinished(false);
            byte[] headRequest = RequestBuilder.buildHeadRequest(31);
            // With no strings, totalPackets becomes 0 and no request is sent.
            int num = strings.length;
            Logger.info("要发送的数据包的数量：" + num + "");
            AudioPacketManager.totalPackets = num;
            //发送合成请求
            for (int i = 0; i < strings.length; i++) {
                String text = strings[i].trim();
                Logger.info("获得文本长度为：" + text.length() + "");
                byte[] packageDatas = RequestBuilder.buildSynthesisRequest(i + 1, num, params, text);
                SynthesizeApi.sendPacket(headRequest, packageDatas, sessionId);
            }
        }
    }

    public static boolean isPunctuation(String string) {
        // True only when the whole string is exactly one of these marks, which is how
        // splitSentences leaves a delimiter that followed another.
        if ("，".equals(string) || "。".equals(string) || "！".equals(string) || "!".equals(string) || "?".equals(string) || "？".equals(string) || "；".equals(string) || ";".equals(string) || " ".equals(string) || "：".equals(string) || "—".equals(string) || "-".equals(string) || "~".equals(string)) {
            return true;
        }
        return false;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns false when the service or an active network is unavailable.
        if (connectivityManager != null) {
            NetworkInfo netWorkInfo = connectivityManager.getActiveNetworkInfo();
            if (netWorkInfo != null) {
                return netWorkInfo.isConnected();
            }
        }
        return false;
    }
}
