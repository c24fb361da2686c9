package com.peltalor.planting;

public final class RoutePolicy$$ExternalSyntheticBackport0 {
}
