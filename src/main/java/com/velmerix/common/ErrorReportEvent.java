/*
 * Payload for error reports sent through Spring's ApplicationEventPublisher, as PartsUtils does
 * when a database insert fails.
 */
package com.velmerix.common;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 错误上报事件，包含客户端 id、标题和详情
 */

@Data
// 确保包含所有字段的全参数构造函数
@AllArgsConstructor
@NoArgsConstructor
public class ErrorReportEvent {
    private String clientId;
    private String title;
    private String detail;

    /**
     * Leaves clientId null; PartsUtils builds its reports with this form.
     */
    public ErrorReportEvent(String title,String detail) {
        this.title = title;
        this.detail = detail;
    }
}
