/*
 * Receives synthesized audio packets, writes each one to a numbered .mp3 file in the app's private
 * files directory, and counts them against the static totalPackets that TextSplitter sets before
 * it sends any text. A packet with order 1 starts a new utterance: old files are cleared and the
 * player is prepared. Once the number of arrived packets equals totalPackets, the session is
 * closed, the player gets the directory path and is marked finished, and authorization is cleared.
 * abort and a network drop mid-stream stop the player, report an error, delete the files and reset
 * every counter. initDirectory must run before packets arrive, and totalPackets must be set before
 * the first packet.
 */
package com.zenvivo.synthesize.library.speech;

import android.content.Context;

import com.zenvivo.synthesize.library.api.SynthesizeApi;
import com.zenvivo.synthesize.library.callback.SynthesizeError;
import com.zenvivo.synthesize.library.network.NetworkListener;
import com.zenvivo.synthesize.library.network.NetworkStatusReceiver;
import com.zenvivo.synthesize.library.player.SynthesizePlayer;
import com.zenvivo.synthesize.library.session.auth.AuthState;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class AudioPacketManager implements NetworkListener {
    private static AudioPacketManager instance;

    private SynthesizePlayer player;
    private File audioDir;

    /**
     * Written by TextSplitter before sending; receivePacket and onDisconnected compare the arrival
     * count against it.
     */
    public static int totalPackets;
    private int receivedPackets;
    /**
     * Starts at 1, so after N saves it is N+1, which isAllProcessed tests; with totalPackets 3 it
     * goes 1, 2, 3, 4.
     */
    private int processedPackets = 1;

    /**
     * Counts every call to receivePacket, including empty payloads, while receivedPackets counts
     * only non-empty ones.
     */
    private int arrivedPackets = 0;

    private AudioPacketManager() {
        player = SynthesizePlayer.getInstance();
        // Registering here lets onDisconnected cancel a stream that is still arriving.
        NetworkStatusReceiver.getInstance().addListener(this);
    }

    public static synchronized AudioPacketManager getInstance() {
        if (instance == null) {
            instance = new AudioPacketManager();
        }
        return instance;
    }

    private boolean isAllProcessed() {
        return processedPackets == totalPackets + 1;
    }

    private boolean isWithinTotal() {
        // Stops saving once either counter passes totalPackets, so extra packets are not written.
        return receivedPackets <= totalPackets && processedPackets <= totalPackets;
    }

    public void reset() {
        totalPackets = 0;
        receivedPackets = 0;
        processedPackets = 1;
        arrivedPackets = 0;
    }

    public void initDirectory(Context context) {
        audioDir = new File(context.getFilesDir().getAbsolutePath() + "/synthesize/audio");
        if (!audioDir.exists()) {
            audioDir.mkdirs();
        }
    }

    private boolean isDirReady() {
        if (audioDir == null) {
            Logger.debug("wav 文件路径未初始化");
        }
        return true;
    }

    public File getPacketFile(int packetIdx) {
        if (!isDirReady()) {
            return null;
        }
        // Files are named by packet order, so a repeated order replaces the earlier file.
        return new File(audioDir, packetIdx + ".mp3");
    }

    private void savePacket(int order, byte[] data) {
        if (!isDirReady()) {
            return;
        }
        File packet = getPacketFile(order);
        // Deleting first means createNewFile succeeds and the file is rewritten from scratch; if
        // createNewFile still returns false, nothing is written.
        if (packet.exists()) {
            packet.delete();
        }
        try {
            if (packet.createNewFile()) {
                // 跳过数据包的前4个字节 其余写入文件
                // Data must hold at least 4 bytes; exactly 4 bytes writes an empty file.
                byte[] temp = new byte[data.length - 4];
                System.arraycopy(data, 4, temp, 0, temp.length);
                RandomAccessFile raf = new RandomAccessFile(packet, "rw");
                raf.write(temp);
                raf.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void clearFiles() {
        // Files are deleted only while the player is enabled.
        if (isDirReady() && player.isEnabled()) {
            File[] childs = audioDir.listFiles();
            for (File child : childs) {
                if (child.exists()) {
                    child.delete();
                }
            }
        }
    }

    public void receivePacket(byte[] data, int order) {
        int len = data.length;
        Logger.verbose(len + "数据包长度");
        if (len > 0) {
            receivedPackets++;
            Logger.verbose("收到语音数据包：" + receivedPackets);
            // 如果包号为1
            if (order == 1) {
                // 首个音频数据包 清空音频目录文件
                clearFiles();
                // Old files must be gone and the player ready before packet 1 is saved.
                player.prepare();
            }
            if (isWithinTotal()) {
                savePacket(order, data);
                processedPackets++;
            }
            if (order == 1 && player != null && player.isEnabled()) {
                // Only the first packet passes the expected count to the player.
                player.setTotalPackets(totalPackets);
            }

            if (isAllProcessed()) {
                Logger.info("处理的数据包数量：" + (processedPackets - 1));
            }
        }
        // 目的是为了及时关闭会话管理器
        arrivedPackets++;

        /*
         *到达的包数等于发送的包数之后就执行 SynthesizeApi.closeSession(0); 以期望达到关闭会话的目的。
         */
        if (arrivedPackets == totalPackets) {
            // Equality is tested, so with totalPackets 0 this never fires; here the session is
            // closed and playback is handed the whole directory.
            Logger.info("接收到数据包的数量：" + arrivedPackets);
            SynthesizeApi.closeSession(0);
            player.setAudioPath(audioDir.getAbsolutePath());
            SynthesizePlayer.getInstance().setFinished(true);
            AuthState.setAuthorized(false);
        }
    }

    public void abort(SynthesizeError error) {
        // Stops playback and ends the session before reporting the error, then deletes files and
        // resets counters so the next request starts from zero.
        player.stop();
        SynthesizeApi.closeSession(0);
        AuthState.setAuthorized(false);
        player.onError(error.getCode(), error.getMessage());
        clearFiles();
        reset();
    }


    @Override
    public void onConnected() {

    }

    @Override
    public void onDisconnected() {
        Logger.debug("语音合成--网络连接已断开");
        // Acts only while packets are still expected; after completion or a reset (totalPackets
        // 0), a disconnect does nothing.
        if (arrivedPackets < totalPackets) {
            Logger.debug("语音合成--停止播放");
            player.stop();
            player.onError(-2001, "网络状态不可用");
            AuthState.setAuthorized(false);
            clearFiles();
            reset();
        }
    }
}
