package top.blog.core.aspect.ip.limit.bean;

import lombok.Data;

/**
 * ip 限制访问记录：一个 ip 在 startTime 至 endTime 周期内的访问次数
 */
@Data
public class IpLimitBean {

    private String ip;

    private long startTime;

    private long endTime;

    private int visitCount;
}
