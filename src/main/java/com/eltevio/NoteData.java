package com.eltevio;

// 存储笔记信息的数据类
public class NoteData {
    public String text;    // 主要文本
    public String hint;    // 底部提示文本
    /**
     * One entry per element of the JSON imgs array. Only the first five are shown.
     */
    public String[] imageUrls; // 图片URL数组
}
