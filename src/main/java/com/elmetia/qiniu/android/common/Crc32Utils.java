/*
 * Computes CRC32 checksums over part of a byte array, a whole array, or a file read in 64 KB
 * chunks.
 */
package com.elmetia.qiniu.android.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.CRC32;

/**
 * crc32的计算函数
 *
 */
public final class Crc32Utils
{
    /**
     * 计算输入数据的crc32值
     *
     * @param data    byte数组
     * @param off    扫描byte的开始位置
     * @param len    参与计算byte的长度
     */
    public static long computeCrc32(byte[] data, int off, int len)
    {
        CRC32 crc32 = new CRC32();
        crc32.update(data, off, len);
        return crc32.getValue();
    }

    /**
     * 计算输入整个数据的crc32值
     */
    public static long computeCrc32(byte[] data)
    {
        return computeCrc32(data, 0, data.length);
    }

    /**
     * 计算输入的整个文件的crc32值
     *
     * @param file    输入的文件
     * @throws IOException 读取文件报错
     */
    public static long computeFileCrc32(File file) throws IOException
    {
        // Throws here if the file cannot be opened.
        FileInputStream is = new FileInputStream(file);
        byte[] buffer = new byte[64 * 1024];
        int read;
        CRC32 crc32 = new CRC32();
        try
        {
            while ((read = is.read(buffer)) != -1)
            {
                crc32.update(buffer, 0, read);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            is.close();
        }

        return crc32.getValue();
    }

}
