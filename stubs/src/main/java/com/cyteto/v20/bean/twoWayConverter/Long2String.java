package com.cyteto.v20.bean.twoWayConverter;

// Stand-in for the platform's Long2String (com.cyteto.v20.bean.twoWayConverter), written from the application's callers.
public class Long2String
{
}
