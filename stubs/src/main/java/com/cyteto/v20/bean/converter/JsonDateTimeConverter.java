package com.cyteto.v20.bean.converter;

// Stand-in for the platform's JsonDateTimeConverter (com.cyteto.v20.bean.converter), written from the application's callers.
public class JsonDateTimeConverter
{
}
