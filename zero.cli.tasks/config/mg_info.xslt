<?xml version="1.0" encoding="UTF-8"?>
<!--
  site.xml of a module group -> the JSON that "modulegroup info" shows:
  {"maven": [{"name", "host"}], "zero": [{"name", "host"}], "chain": [{"<chain name>": ["<resolver ref>"]}]}
  The host of a zero resolver, or of a filesystem one (a file= host), is its ivy pattern; the CLI cuts
  ${ivy.local.default.ivy.pattern} off it.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="text" encoding="UTF-8"/>

  <xsl:template match="/">
    <xsl:text>{"maven": [</xsl:text>
    <xsl:for-each select="//resolvers/zeroibiblioresolver">
      <xsl:if test="position() &gt; 1">, </xsl:if>
      <xsl:call-template name="resolver">
        <xsl:with-param name="host" select="@root"/>
      </xsl:call-template>
    </xsl:for-each>
    <xsl:text>], "zero": [</xsl:text>
    <xsl:for-each select="//resolvers/zerourlresolver | //resolvers/filesystem">
      <xsl:if test="position() &gt; 1">, </xsl:if>
      <xsl:call-template name="resolver">
        <xsl:with-param name="host" select="ivy/@pattern"/>
      </xsl:call-template>
    </xsl:for-each>
    <xsl:text>], "chain": [</xsl:text>
    <xsl:for-each select="//resolvers/chain">
      <xsl:if test="position() &gt; 1">, </xsl:if>
      <xsl:text>{"</xsl:text>
      <xsl:value-of select="@name"/>
      <xsl:text>": [</xsl:text>
      <xsl:for-each select="resolver">
        <xsl:if test="position() &gt; 1">, </xsl:if>
        <xsl:text>"</xsl:text>
        <xsl:value-of select="@ref"/>
        <xsl:text>"</xsl:text>
      </xsl:for-each>
      <xsl:text>]}</xsl:text>
    </xsl:for-each>
    <xsl:text>]}</xsl:text>
  </xsl:template>

  <xsl:template name="resolver">
    <xsl:param name="host"/>
    <xsl:text>{"name": "</xsl:text>
    <xsl:value-of select="@name"/>
    <xsl:text>", "host": "</xsl:text>
    <xsl:value-of select="$host"/>
    <xsl:text>"}</xsl:text>
  </xsl:template>
</xsl:stylesheet>
