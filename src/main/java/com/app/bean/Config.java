/*
 * The server configuration: www is the base address of the app's server, directBase the direct
 * download base the speed-up gate falls back to, and domains, when given, the base addresses that
 * DomainSelector chooses from in place of its built-in ones; cfIps and cfIpSource, when given,
 * replace CfIpOptimizer's built-in fallback IPs and the domain whose addresses it prefers.
 */
package com.app.bean;

import java.util.List;

public class Config {
    public String www;
    public String directBase;
    public List<String> domains;
    public List<String> cfIps;
    public String cfIpSource;
}
