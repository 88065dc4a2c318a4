<?xml version="1.0" encoding="UTF-8"?>
[#-- The contact sheet as XSL-FO (sizes in points): pages of rows x columns images, each with the
     chosen fields, and the header and footer lines. The media engine's makePDF task renders it,
     reading "<{{base}}>" in image sources as its batch folder. --]
[#assign perPage = rows * columns]
[#assign headerHeight = 16 * headerText?size + 6]
[#assign footerHeight = 12 * (footerText?size + 1) + 6]
[#assign cellWidth = (pageWidth - 36) / columns - 6]
[#assign cellHeight = (pageHeight - 36 - headerHeight - footerHeight) / rows - 8]
[#global defaultImageSpec = {"max-width": cellWidth?floor, "max-height": (cellHeight - 8 - 12 * (propertiesToDisplay?size + 1))?floor}]
<fo:root xmlns:fo="http://www.w3.org/1999/XSL/Format" font-family="${fontFamily?xml}" font-size="8pt">
  <fo:layout-master-set>
    <fo:simple-page-master master-name="sheet" page-width="${pageWidth?c}pt" page-height="${pageHeight?c}pt" margin="18pt">
      <fo:region-body margin-top="${headerHeight?c}pt" margin-bottom="${footerHeight?c}pt"/>
      <fo:region-before extent="${headerHeight?c}pt"/>
      <fo:region-after extent="${footerHeight?c}pt"/>
    </fo:simple-page-master>
  </fo:layout-master-set>
  <fo:page-sequence master-reference="sheet">
    <fo:static-content flow-name="xsl-region-before">
      [#list headerText as line]<fo:block font-size="12pt">${line?xml}</fo:block>[/#list]
    </fo:static-content>
    <fo:static-content flow-name="xsl-region-after">
      [#list footerText as line]<fo:block>${line?xml}</fo:block>[/#list]
      <fo:block text-align="end">[#if footerDate??]${footerDate?xml} - [/#if]<fo:page-number/></fo:block>
    </fo:static-content>
    <fo:flow flow-name="xsl-region-body">
      <fo:block/>
      [#list 0..<(assetList?size / perPage)?ceiling as page]
      <fo:table table-layout="fixed" width="100%"[#if page > 0] break-before="page"[/#if]>
        [#list 1..columns as column]<fo:table-column column-width="proportional-column-width(1)"/>[/#list]
        <fo:table-body>
        [#assign assets = context.pageOfAssets(page * perPage, perPage)]
        [#list 0..<rows as row]
          <fo:table-row height="${cellHeight?c}pt">
          [#list 0..<columns as column]
            [#assign asset = assets[row * columns + column]]
            [#assign source = context.createImageSource(asset)]
            <fo:table-cell padding="3pt">
              <fo:block text-align="center">[#if source != ""]<fo:external-graphic src="url('${source}')" width="${defaultImageSpec["max-width"]?c}pt" height="${defaultImageSpec["max-height"]?c}pt" content-width="scale-to-fit" content-height="scale-to-fit" scaling="uniform"/>[/#if]</fo:block>
              [#if asset.id??][#list propertiesToDisplay as field]
              <fo:block>${context.localizedFieldName(field)?xml}: ${asset.propertyForContactSheet(field, context)?xml}</fo:block>
              [/#list][/#if]
            </fo:table-cell>
          [/#list]
          </fo:table-row>
        [/#list]
        </fo:table-body>
      </fo:table>
      [/#list]
    </fo:flow>
  </fo:page-sequence>
</fo:root>
