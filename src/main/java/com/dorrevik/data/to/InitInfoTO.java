package com.dorrevik.data.to;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The init info: its code decides what the game sees first (2000 go on, 5000 notice, 5004
 * forced upgrade, else failure); an optional upgrade, reserve hosts and dynamic library.
 */
public class InitInfoTO extends BaseTO {

    @SerializedName("reserved_server")
    private ReservedServerTO reservedServer;
    @SerializedName("upgrade_url")
    private String upgradeUrl;
    @SerializedName("dynamic_library_url")
    private String dynamicLibraryUrl;
    private UpgradeTO upgrade;
    private List<AdvTO> adv;

    public ReservedServerTO getReservedServer() {
        return reservedServer;
    }

    public String getUpgradeUrl() {
        return upgradeUrl;
    }

    public String getDynamicLibraryUrl() {
        return dynamicLibraryUrl;
    }

    public List<AdvTO> getAdv() {
        return adv;
    }

    public UpgradeTO getUpgrade() {
        return upgrade;
    }
}
