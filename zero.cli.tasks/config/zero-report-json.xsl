<?xml version="1.0" encoding="UTF-8"?>
<!--
  Ivy XML resolve report (<app>/reports/<org>-<module>-<conf>.xml) -> the JSON object that
  "version" reads to tell which resolver gave each dependency: {"<org>:<module>:<revision>": "<resolver>"}.
  Evicted revisions are left out.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="text" encoding="UTF-8"/>

  <xsl:template match="/">
    <xsl:text>{</xsl:text>
    <xsl:for-each select="/ivy-report/dependencies/module/revision[not(@evicted)]">
      <xsl:if test="position() &gt; 1">, </xsl:if>
      <xsl:text>"</xsl:text>
      <xsl:value-of select="../@organisation"/>
      <xsl:text>:</xsl:text>
      <xsl:value-of select="../@name"/>
      <xsl:text>:</xsl:text>
      <xsl:value-of select="@name"/>
      <xsl:text>": "</xsl:text>
      <xsl:value-of select="@resolver"/>
      <xsl:text>"</xsl:text>
    </xsl:for-each>
    <xsl:text>}</xsl:text>
  </xsl:template>
</xsl:stylesheet>
